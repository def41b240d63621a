/*
 * Reply envelope of action, code, error and message strings, wrapping a sync result.
 */
package de.landano.dgs.dto;

public class SyncDTO {
    public String action;
    public String message_code;
    public String error;
    public String message;
    public SyncResultDTO result;
}
