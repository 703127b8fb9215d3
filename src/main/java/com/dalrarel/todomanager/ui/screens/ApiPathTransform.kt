/*
 * Appends the fixed API script path to a server base URL.
 */
package com.dalrarel.todomanager.ui.screens

/** URL 后缀变换：url → "$url/api.php"。 */
object ApiPathTransform : (String) -> CharSequence {
  /**
   * Plain concatenation with no slash handling, so "srv" gives "srv/api.php" and "srv/" gives
   * "srv//api.php".
   */
  override fun invoke(url: String): CharSequence = url + "/api.php"
}
