package com.braberia.uicontroller;

public final class R {
    private R() {
    }
}
