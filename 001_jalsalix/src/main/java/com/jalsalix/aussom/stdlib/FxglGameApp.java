/*
 * Lets a script run an FXGL game inside its own window rather than on a separate stage.
 * fxgl.gameApp creates the object and calls configure. FXGL later reads the stored title and size
 * through initSettings, so configure must come before embeddedLaunch. Until configure runs, the
 * game uses an empty title and 800×600. embeddedLaunch returns the game's pane wrapped in an
 * FxObj, and the two launch methods report any runtime failure as a script error.
 */
package com.jalsalix.aussom.stdlib;

import com.almasb.fxgl.app.ApplicationMode;
import com.almasb.fxgl.app.GameApplication;
import com.almasb.fxgl.app.GameSettings;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomType;

import java.util.ArrayList;

/**
 * Extern of the fxgl library's GameApp class: an FXGL game that runs embedded in a host window.
 * Made by fxgl.gameApp().
 */
public class FxglGameApp extends GameApplication {
    private String title = "";
    private int width = 800;
    private int height = 600;

    /**
     * Stores values only. They take effect when FXGL calls initSettings during launch, so calling
     * this after launch changes nothing that is shown.
     */
    void configure(String title, int width, int height) {
        this.title = title;
        this.width = width;
        this.height = height;
    }

    /**
     * FXGL calls this while launching. It copies the configured title and size into its settings.
     */
    @Override
    protected void initSettings(GameSettings settings) {
        settings.setTitle(this.title);
        settings.setWidth(this.width);
        settings.setHeight(this.height);
        // RELEASE mode keeps FXGL from checking the internet for updates.
        settings.setApplicationMode(ApplicationMode.RELEASE);
    }

    //embeddedLaunch()
    public AussomType embeddedLaunch(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            // The pane returned by FXGL is put into an FxObj, so the script can place it in its
            // own scene graph.
            return FxObj.wrap(env, GameApplication.embeddedLaunch(this));
        } catch (RuntimeException e) {
            throw new aussomException("GameApp.embeddedLaunch(): " + e);
        }
    }

    //embeddedShutdown()
    public AussomType embeddedShutdown(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            // This call is static and not tied to this instance, so it stops whichever embedded
            // game FXGL is running.
            GameApplication.embeddedShutdown();
        } catch (RuntimeException e) {
            throw new aussomException("GameApp.embeddedShutdown(): " + e);
        }
        // The script receives null because there is nothing to return.
        return new AussomNull();
    }
}
