package com.gardarix.municipality.base.pojos;

/**
 * Gson target for the {"message": ...} reply to registration.
 */
public class Message {
    private String message;
}
