package com.bitmovin.player.service.deficiency;

import com.bitmovin.player.api.event.data.ErrorEvent;
import com.bitmovin.player.api.event.data.WarningEvent;

/** Reports what goes wrong: errors and warnings as player events, with their messages. */
public interface DeficiencyService {
    /**
     * Turns a code into its message and appends the given arguments.
     */
    String getErrorMessage(int code, String... arguments);

    /**
     * Sends an error event that is already built, without looking up a message.
     */
    void emitError(ErrorEvent event);

    void emitWarning(WarningEvent event);

    /** Reports the code as an error (codes below 5000) or a warning (5000 and above). */
    void reportDeficiency(int code, String... arguments);
}
