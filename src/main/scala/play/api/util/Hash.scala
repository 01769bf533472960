package play.api.util

import org.apache.commons.codec.digest.DigestUtils

/**
 * Yields lowercase hex, always 64 characters, including for an empty input.
 */
object Hash {

  /**
    * Cryptographically hashes a `String` using the SHA-256 algorithm.
    *
    * @param input to hash
    * @return a hashed string
    */
  def sha256(input: String): String = DigestUtils.sha256Hex(input)

}
