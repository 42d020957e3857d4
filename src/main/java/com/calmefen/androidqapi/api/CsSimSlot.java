package com.calmefen.androidqapi.api;

/**
 * The SIM slot in use; CalmefenAPI keeps one, and nothing reads it yet.
 */
public class CsSimSlot {
}
