/*
 * Reuses all of AudioService's playback and supplies only the action prefix, so every action name
 * this service builds begins with the soundboard prefix.
 */
package com.evretec.percussion.sounds;

/**
 * The audio service the soundboard screen binds (action
 * com.evretec.percussion.sounds.soundboard.action.START). It plays like {@link AudioService} but
 * under its own action names, so the screen's intents reach this service and no other.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        return "com.evretec.percussion.sounds.soundboard.action.";
    }
}
