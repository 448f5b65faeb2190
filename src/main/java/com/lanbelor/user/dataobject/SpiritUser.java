package com.lanbelor.user.dataobject;

/**
 * A user of the SPIRIT services.
 */
public class SpiritUser {
}
