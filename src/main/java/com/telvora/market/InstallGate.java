package com.telvora.market;

/** Общий объект блокировки для операций установки. */
final class InstallGate {

    static final Object LOCK = new Object();

    private InstallGate() {
    }
}
