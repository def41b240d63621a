/*
 * Reply envelope of action, message code, error and message strings, with no result payload; it is
 * Serializable.
 */
package de.landano.dgs.dto;

import java.io.Serializable;

public class RegisterAndDeviceMapResponseDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    public String action;
    public String message_code;
    public String error;
    public String message;
}
