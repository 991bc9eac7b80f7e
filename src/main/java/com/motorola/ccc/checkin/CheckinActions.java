package com.motorola.ccc.checkin;

/**
 * The class containing common actions used by the CheckinService.
 */
public class CheckinActions {

    /**
     * Broadcast action to start a checkin session.
     * <br><br>
     * <u>Extras:</u><br><ul>
     * <li>CheckinUtils.KEY_REQUEST_ID - used as a unique id for this request</li>
     * </ul><br>
     * The sender should use the checkin request id to track the status
     * of the checkin and listen to the broadcast of
     * CheckinActions.CHECKIN_RESPONSE to monitor for the completion of the checkin
     */
    public static final String CHECKIN = "com.motorola.blur.service.blur.Actions.CHECKIN";

    /**
     * CheckinUtils marks fast tracking with extras on CHECKIN rather than with this action.
     */
    public static final String FAST_TRACK_INITIATED = "com.motorola.android.server.ccecheckin.FAST_TRACK_INITIATED";

    /**
     * Broadcast action that signals that the checkin session has completed.
     * <br><br>
     * <u>Extras:</u><br><ul>
     * <li>CheckinUtils.KEY_REQUEST_ID - the id of the request this response belongs to</li>
     * <li>CheckinUtils.KEY_ERROR - the result of the checkin</li>
     * </ul>
     */
    public static final String CHECKIN_RESPONSE = "com.motorola.blur.service.blur.Actions.CHECKIN_RESPONSE";

    /**
     * This action uses a different prefix from the others in this class, so receivers must match
     * the exact string.
     */
    public static final String CHECKIN_SERVICE_WS_RESPONSE_ACTION =
        "com.motorola.ccc.checkin.CHECKIN_SERVICE_WS_RESPONSE_ACTION";
}
