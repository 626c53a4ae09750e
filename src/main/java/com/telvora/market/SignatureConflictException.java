/*
 * Checked exception pairing a message with a package name; the constructor replaces a null message
 * with UPDATE_INCOMPATIBLE and never leaves packageName null.
 */
package com.telvora.market;

/** Ошибка слоя установки вместе с именем пакета, чтобы UI мог
 *  предложить действие с указанием пакета вместо сырого сообщения об ошибке. */
final class SignatureConflictException extends Exception {
    final String packageName;

    SignatureConflictException(String packageName, String message) {
        super(message == null ? "UPDATE_INCOMPATIBLE" : message);
        this.packageName = packageName == null ? "" : packageName;
    }
}
