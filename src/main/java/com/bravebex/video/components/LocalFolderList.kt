/*
 * Finds the folders under known storage roots and detected external mounts. listFolders seeds a
 * stack with both sources, and collectFolders walks it depth-first, recording each path once.
 * findExternalMounts supplies mounts parsed from the output of the mount command and from the
 * SECONDARY_STORAGE variable. The result holds each folder's path as first seen, in no defined
 * order.
 */
package com.bravebex.video.components

import java.io.File
import java.util.Locale
import java.util.Stack

class LocalFolderList {
    companion object {
        /**
         * These path fragments are matched anywhere in a lower-cased path to exclude mounts, so
         * /storage/x/Android/data is also skipped.
         */
        val systemFolders = arrayOf(
            "/alarms",
            "/notifications",
            "/ringtones",
            "/android/data",
            "/android/obb",
            "/android/media"
        )

        val storageRoots = arrayOf(
            "/storage", "/storage/emulated/0", "/storage/emulated/legacy", "/sdcard", "/mnt/sdcard",
            "/storage/sdcard0", "/storage/sdcard1", "/mnt/media_rw/usbdisk",
            "/mnt/usbdisk", "/mnt"
        )
    }

    fun listFolders(): List<String> {
        // Keys are lower-cased paths and values keep the original spelling, so /sdcard and /SDCard
        // count as one folder.
        val hash = hashMapOf<String, String>()
        val stack = Stack<String>()
        storageRoots.forEach { stack.push(it) }
        findExternalMounts().forEach { stack.push(it) }

        collectFolders(stack, hash)

        return hash.values.toList()
    }

    private fun collectFolders(stack: Stack<String>, hash: HashMap<String, String>) {
        while (stack.isNotEmpty()) {
            val path = stack.pop()
            // Paths are compared in lower case, so each folder is listed at most once.
            if (hash.putIfAbsent(path.toLowerCase(Locale.US), path) == null) {
                // listFiles gives null for missing or unreadable paths, which are still recorded
                // but not descended into.
                val files = File(path).listFiles()
                files
                    ?.filter { it.isDirectory }
                    ?.filter { !hash.contains(it.path.toLowerCase(Locale.US)) }
                    ?.forEach { stack.push(it.path) }
            }
        }
    }

    // Collects writable vold-managed mount points from `mount` output and SECONDARY_STORAGE.
    private fun findExternalMounts(): Collection<String> {
        val hash = hashSetOf<String>()
        var s = ""
        try {
            // If the command fails, s stays empty and the parsing below yields no mounts.
            val process = ProcessBuilder().command("mount")
                .redirectErrorStream(true).start()
            // Output is read only after the process exits.
            process.waitFor()
            val inputStream = process.inputStream

            val buffer = ByteArray(1024)
            var count = inputStream.read(buffer)
            while (count != -1) {
                s += String(buffer, 0, count)
                count = inputStream.read(buffer)
            }
            inputStream.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // An empty output splits to one empty string, which dropLastWhile removes.
        val lines = s.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
        lines
            .filter { !it.toLowerCase(Locale.US).contains("asec") }
            .filter { it.matches(".*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*".toRegex(RegexOption.IGNORE_CASE)) }
            .map { it.split(" ").dropLastWhile { it.isEmpty() } }
            .forEach {
                // Keeps tokens that are absolute paths other than the vold device node. For
                // "/dev/block/vold/179:65 /storage/sdcard1 vfat rw", only /storage/sdcard1
                // remains.
                it
                    .filter { it.startsWith("/") }
                    .filter { !it.toLowerCase(Locale.US).contains("vold") }
                    .filter { !hash.contains(it) }
                    .forEach {
                        val lowerCase = it.toLowerCase(Locale.US)
                        if (systemFolders.none { lowerCase.contains(it) })
                            hash.add(it)
                    }
            }
        try {
            val rawSecondaryStorageStr = System.getenv("SECONDARY_STORAGE")
            if (rawSecondaryStorageStr != null) {
                // SECONDARY_STORAGE holds colon-separated paths.
                rawSecondaryStorageStr
                    .split(":".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .filter { !hash.contains(it) }
                    .forEach {
                        val lowerCase = it.toLowerCase(Locale.US)
                        if (systemFolders.none { lowerCase.contains(it) })
                            hash.add(it)
                    }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Unlike collectFolders, this method compares duplicates case-sensitively.
        return hash
    }
}
