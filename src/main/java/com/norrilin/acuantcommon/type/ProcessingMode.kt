/*
 * The modes a SecureAuthorizations can carry; Default is its starting value.
 */
package com.norrilin.acuantcommon.type

enum class ProcessingMode {
    Default, DataCapture, Authentication
}
