/*
 * Sends one POST request to the current base URL per call. The request carries an "action"
 * parameter plus the parameters that action needs, taken from LocalPreferences, and the JSON reply
 * is parsed into that action's DTO class. getApiResponse builds and sends the request, and
 * parseJSONresopnse picks the Gson target type. Null comes back for a null or HTML response, an
 * exception, or an action that matches none of the branches.
 */
package de.landano.dgs.service;

import android.content.Context;

import com.google.gson.Gson;

import de.landano.dgs.ServerUtilities;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.dto.PackagesResponseDTO;
import de.landano.dgs.dto.RegisterAndDeviceMapResponseDTO;
import de.landano.dgs.dto.SyncDTO;
import de.landano.dgs.dto.WordsResponseDTO;
import de.landano.dgs.utils.Constants;
import de.landano.dgs.utils.Utils;

public class DGSClient {

    /**
     * A new client is assigned to this static field on every call to getApiResponse.
     */
    static WebClient mClient;

    public static Object getApiResponse(String action, String package_id, Context context) {
        mClient = new WebClient(ServerUtilities.getCurrentBaseUrl());
        mClient.ClearParam();
        mClient.AddParam("action", action);


        // package_id is sent only for DEVICE_MAP and GET_ALL_WORDS_VIDEOS and is ignored
        // otherwise; an unmatched action sends just the action parameter.
        if (action.equals(Utils.Actions.REGISTER.getValue())) {
            mClient.AddParam("device_token", LocalPreferences.getDeviceTokenValue());
        } else if (action.equals(Utils.Actions.DEVICE_MAP.getValue())) {
            mClient.AddParam("package_id", package_id);
            mClient.AddParam("device_token", LocalPreferences.getDeviceIdValue());
        } else if (action.equals(Utils.Actions.SYNC_PACKAGE.getValue())) {
            mClient.AddParam("last_update", LocalPreferences.getLastUpdateDate());
            mClient.AddParam("device_token", LocalPreferences.getDeviceIdValue());
            mClient.AddParam("api_version", "V2");
        } else if (action.equals(Utils.Actions.GET_ALL_PACKAGES.getValue())) {
            mClient.AddParam("app_version", "1.4");
        } else if (action.equals(Utils.Actions.GET_ALL_WORDS_VIDEOS.getValue())) {
            mClient.AddParam("package_id", package_id);
        }

        try {
            mClient.Execute(Constants.POST);
            String response = mClient.getResponse();
            // HTML responses are not parsed
            if (response != null && !response.startsWith("<html>")) {
                return parseJSONresopnse(action, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public static Object parseJSONresopnse(String action, String responseString) {
        // For example, a SYNC_PACKAGE reply becomes a SyncDTO; REGISTER and DEVICE_MAP share one
        // DTO class, and an unmatched action leaves this null.
        Object responseModelObject = null;
        Gson gson = new Gson();
        if (action.equals(Utils.Actions.REGISTER.getValue())) {
            responseModelObject = gson.fromJson(responseString, RegisterAndDeviceMapResponseDTO.class);
        } else if (action.equals(Utils.Actions.DEVICE_MAP.getValue())) {
            responseModelObject = gson.fromJson(responseString, RegisterAndDeviceMapResponseDTO.class);
        } else if (action.equals(Utils.Actions.SYNC_PACKAGE.getValue())) {
            responseModelObject = gson.fromJson(responseString, SyncDTO.class);
        } else if (action.equals(Utils.Actions.GET_ALL_PACKAGES.getValue())) {
            responseModelObject = gson.fromJson(responseString, PackagesResponseDTO.class);
        } else if (action.equals(Utils.Actions.GET_ALL_WORDS_VIDEOS.getValue())) {
            responseModelObject = gson.fromJson(responseString, WordsResponseDTO.class);
        }
        return responseModelObject;
    }

}
