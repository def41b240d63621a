/*
 * Reply envelope of action, code, error and message strings, wrapping words and packages lists.
 */
package de.landano.dgs.dto;

public class WordsResponseDTO {
    public String action;
    public String message_code;
    public String error;
    public String message;
    public WordsAndPackagesListDTO result;
}
