/*
 * Serves resource streams for URLs containing "/cc/", preferring files downloaded into the app's
 * "updated" directory over bundled assets, and refreshes those files from a server version
 * manifest. Construction loads the recorded version of each path from SharedPreferences.
 * checkForUpdates then fetches versions.json on a background thread and downloads every path whose
 * recorded version differs. Each download goes to a temporary file, is checked for size and MD5,
 * is renamed into place, and only then has its version recorded. Reads and writes use the same
 * path extraction and containment check, so they resolve to the same files.
 */
package com.bellebex.sssr

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.TimeUnit

class ResourceManager(private val context: Context) {

    companion object {
        private const val TAG = "ResourceManager"
        private val BASE_URL get() = System.getProperty("sssr.resourceBaseUrl", "https://resources.example/")
        private val VERSION_URL get() = BASE_URL + CC_PATH + VERSION_FILE
        private const val CC_PATH = "cc/"
        private const val PREFS_NAME = "resource_versions"
        private const val VERSION_FILE = "versions.json"

        /**
         * Both values are milliseconds; the write timeout below reuses READ_TIMEOUT.
         */
        private const val CONNECT_TIMEOUT = 10000
        private const val READ_TIMEOUT = 30000

        private fun logHttp(msg: String) {
            Log.d(TAG, "HTTP: $msg")
        }
    }

    // Store server versions
    private var serverVersions: MutableMap<String, ResourceInfo> = mutableMapOf()
    /**
     * Synchronized because the update thread writes it through saveLocalVersion while callers read
     * it in getResourceStats; iterating it still needs the explicit lock taken there.
     */
    private var localVersions: MutableMap<String, String?> = Collections.synchronizedMap(mutableMapOf())
    private val gson = Gson()

    private val httpClient: OkHttpClient

    init {
        httpClient = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(READ_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .build()

        // Loaded at construction so the first update check compares against versions persisted by
        // earlier runs.
        loadLocalVersions()
        Log.d(TAG, "ResourceManager初始化完成")
        Log.d(TAG, "Base URL: $BASE_URL")
        Log.d(TAG, "Version URL: $VERSION_URL")
    }

    /**
     * One manifest entry as Gson fills it; size must equal the downloaded byte count exactly, and
     * an empty or null md5 skips the hash check.
     */
    class ResourceInfo(
        var version: String? = null,
        var url: String? = null,
        var size: Long = 0,
        var md5: String? = null
    )

    /**
     * Field names mirror the manifest's JSON keys; only resources is read by the update check.
     */
    class VersionResponse(
        var resources: MutableMap<String, ResourceInfo>? = mutableMapOf(),
        var last_updated: String? = null,
        var update_required: Boolean = false
    )

    /**
     * Check for resource updates
     */
    fun checkForUpdates() {
        /**
         * This returns at once, and each call starts a new thread; callers get no result or
         * callback. The checks run one at a time, as they write the same files.
         */
        Thread { synchronized(ResourceManager::class.java) { checkForUpdatesInternal() } }.start()
    }

    /**
     * Get resource stream by URL
     */
    fun getResource(url: String): InputStream? {
        // Extract path
        val path = extractPath(url)
        // Null when the URL has no "/cc/" segment or nothing follows it.
        if (path == null) {
            Log.w(TAG, "无法从URL提取路径: $url")
            return null
        }

        // Try updated folder
        val updated = getFromUpdatedFolder(path)
        // The updated folder is tried first, so a downloaded copy shadows the bundled asset with
        // the same path.
        if (updated != null) {
            return updated
        }

        // Try assets
        val assets = getFromAssets(path)
        if (assets != null) {
            return assets
        }

        Log.d(TAG, " 资源未找到: $path")
        return null
    }

    /**
     * Check if resource exists
     */
    fun hasResource(url: String): Boolean {
        // Follows the same order as getResource; an asset is opened and closed only to test that
        // it exists.
        val path = extractPath(url) ?: return false

        val file = resolveUpdatedFile(path)
        // A zero-length file counts as absent, matching getFromUpdatedFolder.
        if (file != null && file.exists() && file.length() > 0) {
            return true
        }

        return try {
            context.assets.open(path).close()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Keys are resource paths; non-String preference values are skipped.
     */
    private fun loadLocalVersions() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        localVersions.clear()

        for (entry in prefs.all.entries) {
            if (entry.value is String) {
                localVersions[entry.key] = entry.value as String
            }
        }
        Log.d(TAG, "加载了 ${localVersions.size} 个本地资源版本")
    }

    /**
     * apply writes to disk asynchronously, but the in-memory map is updated at once, so the
     * running check and stats see the new version immediately.
     */
    private fun saveLocalVersion(path: String, version: String?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(path, version)
        editor.apply()
        localVersions[path] = version
    }

    private fun fetchServerVersions(): VersionResponse? {
        try {
            // The millisecond timestamp query makes every request URL distinct, so an intermediate
            // cache cannot serve an older manifest.
            val request = Request.Builder()
                .url("$VERSION_URL?t=${System.currentTimeMillis()}")
                .addHeader("User-Agent", "SSSR-App-ResourceManager/1.0")
                .addHeader("Accept", "application/json")
                .build()

            val response = httpClient.newCall(request).execute()
            response.use {
                // On a non-2xx status the body is read only for logging; use closes the response
                // on every return.
                if (response.code !in 200..299) {
                    Log.w(TAG, "服务器响应失败: ${response.code}")
                    val errorBody = response.body?.string()
                    if (errorBody != null) {
                        Log.w(TAG, "错误信息: $errorBody")
                    }
                    return null
                }

                val responseBody = response.body
                if (responseBody == null) {
                    Log.w(TAG, "服务器响应失败: ${response.code}")
                    return null
                }

                val bodyStr = responseBody.string()
                Log.d(TAG, "获取服务器版本成功，长度: ${bodyStr.length}")

                // Returns whatever Gson parses; a null result is treated by the caller the same as
                // a failed fetch.
                return gson.fromJson(bodyStr, VersionResponse::class.java)
            }

        } catch (e: Exception) {
            Log.e(TAG, "获取服务器版本失败: ${e.message}")
            return null
        }
    }

    private fun extractPath(url: String?): String? {
        return if (url == null) {
            null
        } else {
            if (url.contains("/cc/")) {
                val index = url.indexOf("/cc/") + 4
                if (index < url.length) {
                    url.substring(index)
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * Canonicalising removes ".." segments and links before the prefix test, so a path such as
     * "a/../../x" resolves outside the base directory and yields null; the added separator also
     * stops a sibling like "updated2" from matching.
     */
    private fun resolveUpdatedFile(path: String): File? {
        return try {
            val baseDir = File(context.filesDir, "updated").canonicalFile
            val file = File(baseDir, path).canonicalFile
            if (file.path.startsWith(baseDir.path + File.separator)) file else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * A missing asset raises IOException and returns null quietly; only other failures are logged.
     */
    private fun getFromAssets(path: String): InputStream? {
        return try {
            context.assets.open(path)
        } catch (e: IOException) {
            null
        } catch (e: Exception) {
            Log.e(TAG, "读取Assets资源失败: $path", e)
            null
        }
    }

    private fun getFromUpdatedFolder(path: String): InputStream? {
        // Check updated folder
        return try {
            val file = resolveUpdatedFile(path)
            if (file != null && file.exists() && file.length() > 0) {
                FileInputStream(file)
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "读取更新资源失败: $path", e)
            null
        }
    }

    /**
     * Runs under the class-level lock taken in checkForUpdates.
     */
    private fun checkForUpdatesInternal() {
        try {
            Log.d(TAG, "开始检查资源更新...")

            val versionResponse = fetchServerVersions()
            if (versionResponse == null || versionResponse.resources == null) {
                Log.d(TAG, "无法获取服务器版本信息")
                return
            }

            // serverVersions is replaced only after a successful fetch; otherwise the previous map
            // stays for getResourceStats.
            serverVersions = versionResponse.resources ?:return

            var updated = 0
            var failed = 0
            var skipped = 0

            for ((path, serverResource) in serverVersions) {
                // A path is skipped only when a recorded version exists and equals the server's;
                // no record, or a differing value such as "3" against "4", triggers a download.
                val localVersion = localVersions[path]

                // Check if update needed
                if (localVersion != null && localVersion == serverResource.version) {
                    skipped++
                    continue
                }

                // Download resource
                Log.d(TAG, "发现更新: $path [${localVersion ?: "无"} -> ${serverResource.version}]")

                // A failed download does not stop the loop and leaves the recorded version
                // unchanged, so the next check retries that path.
                if (downloadResource(path, serverResource)) {
                    updated++
                } else {
                    failed++
                }
            }

            // The summary is chosen by updated first, then failed, so a run with both reports as
            // completed.
            if (updated > 0) {
                Log.d(TAG, " 资源更新完成")
                Log.d(TAG, " 统计: 更新 $updated 个, 跳过 $skipped 个, 失败 $failed 个")
            } else if (failed > 0) {
                Log.w(TAG, " 更新检查完成但有错误")
                Log.d(TAG, " 统计: 更新 $updated 个, 跳过 $skipped 个, 失败 $failed 个")
            } else {
                Log.d(TAG, " 所有资源都是最新版本 (共 $skipped 个文件)")
            }

        } catch (e: Exception) {
            Log.e(TAG, "资源更新检查失败", e)
        }
    }

    /**
     * Returns true only after the file is in place and its version recorded; every failure path
     * returns false and removes any temporary file it created.
     */
    private fun downloadResource(path: String, resourceInfo: ResourceInfo): Boolean {
        var outputStream: FileOutputStream? = null
        var tempFile: File? = null

        try {
            // Build file
            val outputFile = resolveUpdatedFile(path)
            // Null when the manifest path would escape the updated directory, so such entries are
            // never written.
            if (outputFile == null) {
                Log.w(TAG, "资源路径无效: $path")
                return false
            }
            val parentDir = outputFile.parentFile

            // Nested paths such as "img/a.png" need their parent directories created before the
            // file can be opened.
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    Log.e(TAG, "创建目录失败: ${parentDir.absolutePath}")
                    return false
                }
            }

            val request = Request.Builder()
                .url(resourceInfo.url ?: "")
                .addHeader("User-Agent", "SSSR-App-ResourceManager/1.0")
                .build()

            val response = httpClient.newCall(request).execute()

            response.use {

                if (response.code !in 200..299) {
                    Log.w(TAG, "下载失败: ${response.code}")
                    return false
                }

                val responseBody = response.body
                if (responseBody == null) {
                    Log.w(TAG, "下载失败: ${response.code}")
                    return false
                }


                // Download to file
                val inputStream = responseBody.byteStream()
                // The stream is declared outside the use block so the finally clause can close it
                // on every return path, while use closes only the response. The download goes to a
                // temporary file that replaces the served one only once it is checked.
                tempFile = File(outputFile.path + ".tmp")
                outputStream = FileOutputStream(tempFile)

                var totalBytes: Long = 0
                val buffer = ByteArray(8192)
                var bytes: Int

                // Copies in 8 KB chunks and counts bytes for the size check below.
                while (inputStream.read(buffer).also { bytes = it } != -1) {
                    outputStream.write(buffer, 0, bytes)
                    totalBytes += bytes
                }

                outputStream.flush()

                // Verify file
                if (totalBytes != resourceInfo.size) {
                    // Rejects any download whose byte count differs from the manifest size, in
                    // either direction.
                    Log.w(TAG, "文件不匹配: $totalBytes != ${resourceInfo.size}")
                    // The rejected download is deleted; the served file stays as it was.
                    tempFile.delete()
                    return false
                }

                // The hash is checked only after the size matches, so a short file is never
                // hashed.
                if (!verifyFileMD5(tempFile, resourceInfo.md5)) {
                    tempFile.delete()
                    return false
                }
                // A failed rename is thrown into the catch block, which deletes the temporary
                // file.
                if (!tempFile.renameTo(outputFile)) {
                    throw IOException("替换文件失败: ${outputFile.path}")
                }

                // Update version
                Log.d(TAG, "✅ 下载完成: $path (${totalBytes} 字节, v${resourceInfo.version})")
                // The version is recorded last, so a failure anywhere earlier keeps the old
                // version and the path is retried.
                saveLocalVersion(path, resourceInfo.version)

                return true
            }

        } catch (e: Exception) {
            Log.e(TAG, "下载资源失败: $path", e)
            // tempFile is null when the failure came before the download started, so nothing is
            // deleted then.
            tempFile?.delete()
            return false
        } finally {
            try {
                // Closes the file stream on every exit, including the early returns inside use.
                outputStream?.close()
            } catch (e: IOException) {
                Log.e(TAG, "关闭文件流失败", e)
            }
        }
    }

    /**
     * Hashes the file in 8 KB chunks and compares lowercase hex with the expected value
     * lowercased, so an uppercase manifest hash still matches.
     */
    private fun verifyFileMD5(file: File, expectedMd5: String?): Boolean {
        if (expectedMd5.isNullOrEmpty()) {
            return true
        }

        try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(8192)
                var bytesRead: Int

                while (fis.read(buffer).also { bytesRead = it } > 0) {
                    digest.update(buffer, 0, bytesRead)
                }
            }

            val md5Bytes = digest.digest()
            val sb = StringBuilder()
            for (b in md5Bytes) {
                // Each byte becomes two hex digits, with negative bytes formatted unsigned: -1
                // gives "ff" and 10 gives "0a".
                sb.append(String.format("%02x", b))
            }
            val md5 = sb.toString()

            val matches = md5 == expectedMd5.lowercase()
            if (!matches) {
                Log.w(TAG, "MD5验证失败: $md5 != $expectedMd5")
            }
            return matches

        } catch (e: Exception) {
            Log.e(TAG, "MD5计算失败", e)
            return false
        }
    }
    /**
     * Lists only the top-level entries of the updated directory, since listFiles does not recurse.
     * Names longer than 20 characters are cut to 17 characters plus "...", and sizes are whole KB,
     * so 1500 bytes shows as 1 KB.
     */
    fun getResourceStats(): String {
        val sb = StringBuilder()
        sb.append("📊 资源管理器统计\n")
        sb.append("================\n")

        // 更新资源文件夹
        val updatedDir = File(context.filesDir, "updated")
        if (updatedDir.exists()) {
            val files = updatedDir.listFiles()
            if (files != null) {
                sb.append("📁 更新资源: ${files.size} 个\n")
                var totalSize:Long = 0
                for (file in files) {
                    val size = file.length()
                    totalSize += size
                    val shortName = if (file.name.length > 20) {
                        "${file.name.substring(0, 17)}..."
                    } else {
                        file.name
                    }
                    sb.append("  ├─ $shortName (${size / 1024} KB)\n")
                }
                sb.append("  └─ 总计: ${totalSize / 1024} KB\n")
            }
        } else {
            sb.append("📁 更新资源: 0 个 (文件夹不存在)\n")
        }

        // 本地版本记录
        sb.append("\n📋 本地版本记录: ${localVersions.size} 个\n")
        var count = 0
        // The snapshot is taken under the map's lock so the update thread cannot change it
        // mid-iteration; the first five entries in map order are shown.
        for ((path, version) in synchronized(localVersions) { localVersions.toList() }) {
            if (count < 5) { // 只显示前5个
                sb.append("  ├─ $path: v$version\n")
                count++
            }
        }
        // With 8 recorded versions, five are listed and the line reports 3 more.
        if (localVersions.size > 5) {
            sb.append("  └─ ... 还有 ${localVersions.size - 5} 个\n")
        }

        // 服务器版本
        sb.append("\n 服务器版本: ${serverVersions.size} 个\n")

        return sb.toString()
    }

}
