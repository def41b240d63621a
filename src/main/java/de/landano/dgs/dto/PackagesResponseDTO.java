/*
 * Reply envelope of action, code, error and message strings, wrapping a package list.
 */
package de.landano.dgs.dto;

public class PackagesResponseDTO {
    public String action;
    public String message_code;
    public String error;
    public String message;
    public PackagesListDTO result;
}
