/*
 * Its constructor accepts an action and a response string and stores neither.
 */
package de.landano.dgs.service;

public class JSONParser {

    public JSONParser(String action, String responseStr) {
    }

}
