package com.example.bluetooth_printer_connect;

public final class R {

    private R() {
    }
}
