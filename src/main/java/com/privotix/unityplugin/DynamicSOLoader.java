/*
 * One shared instance keeps, per library name, the digest recorded by the last placing and whether
 * it has been loaded. Callers place, then verify, then load. All three resolve the same path, the
 * current activity's files dir plus name + ".so", and every public method holds the instance lock.
 */
package com.privotix.unityplugin;

import com.privotix.unityplugin.utils.HashUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Places a dynamic library from the app's native library dir into its private files, verifies the
 * placed file against the digest of its source taken when it was placed, and loads it from there.
 */
public class DynamicSOLoader {

    public enum VerifyResult {
        kSucceeded,
        /** Not placed by this process, so there is no digest to check against. */
        kNotPlaced,
        kFileNotFound,
        kDigestMismatch
    }

    private static final DynamicSOLoader mInstance = new DynamicSOLoader();

    /**
     * An entry appears only when a placing finds a source file. A later placing with a source
     * overwrites it, and entries are never removed.
     */
    private final Map<String, String> mSourceDigests = new HashMap<>();
    /**
     * Names already passed to System.load in this process. The set is never cleared.
     */
    private final Set<String> mLoaded = new HashSet<>();

    public static DynamicSOLoader getInstance() {
        return mInstance;
    }

    private static File placedFile(String libName) {
        return new File(NativeLogin.getCurrentActivity().getFilesDir(), libName + ".so");
    }

    /**
     * Copies the library, or moves it when inHook. True when the placed file stands there.
     */
    public synchronized boolean copyOrMoveDynamicLibrary(String libName, boolean inHook) throws Exception {
        String nativeLibraryDir = NativeLogin.getCurrentActivity().getApplicationInfo().nativeLibraryDir;
        File source = nativeLibraryDir == null ? null : new File(nativeLibraryDir, libName + ".so");
        File placed = placedFile(libName);

        // With no source (no library dir, or the file was already moved away by an earlier inHook
        // call), nothing is placed or recorded. The result then reflects only a file left from
        // before.
        if (source != null && source.isFile()) {
            // The digest is recorded before the copy or move. If those throw, verify later
            // compares against this new digest, whatever file the target path holds.
            mSourceDigests.put(libName, HashUtils.MD5(Files.readAllBytes(source.toPath())));
            // Both replace the placed file by a new one, so a copy already loaded stays intact.
            if (inHook) {
                Files.move(source.toPath(), placed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(source.toPath(), placed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        return placed.isFile();
    }

    public synchronized VerifyResult verifyDynamicLibrary(String libName) throws Exception {
        String sourceDigest = mSourceDigests.get(libName);
        if (sourceDigest == null) {
            // No recorded digest means no placing in this process has found a source for this
            // name.
            return VerifyResult.kNotPlaced;
        }

        File placed = placedFile(libName);
        if (!placed.isFile()) {
            return VerifyResult.kFileNotFound;
        }

        String placedDigest = HashUtils.MD5(Files.readAllBytes(placed.toPath()));
        // Both sides are upper-case hex strings from HashUtils.MD5, so plain equals is enough.
        return placedDigest.equals(sourceDigest) ? VerifyResult.kSucceeded : VerifyResult.kDigestMismatch;
    }

    /**
     * Loads the placed file once a process: a second copy would not get the natives bound to the first.
     */
    public synchronized void loadDynamicLibrary(String libName) {
        if (!mLoaded.contains(libName)) {
            // System.load throws UnsatisfiedLinkError when the file cannot be loaded. The name is
            // then left unrecorded, so a later call tries again.
            System.load(placedFile(libName).getAbsolutePath());
            mLoaded.add(libName);
        }
    }
}
