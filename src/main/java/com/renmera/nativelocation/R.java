package com.renmera.nativelocation;

public final class R {

    private R() {}
}
