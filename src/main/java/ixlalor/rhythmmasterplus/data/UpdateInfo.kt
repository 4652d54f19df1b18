/*
 * Update metadata for two packages, min version and skin, each with a size, URL, MD5 and SHA-256
 * value.
 */
package ixlalor.rhythmmasterplus.data

class UpdateInfo {
    var minVersionSize : Int = 0
    var skinVersionSize : Int = 0
    var versionCode : Int = 1
    var versionName : String = "1.0"
    var minVersionUrl : String = ""
    var minVersionMd5 : String = ""
    var skinVersionUrl : String = ""
    var skinVersionMd5 : String = ""
    var minVersionSha256 : String = ""
    var skinVersionSha256 : String = ""
}
