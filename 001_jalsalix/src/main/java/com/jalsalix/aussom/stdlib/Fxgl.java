package com.jalsalix.aussom.stdlib;

import com.almasb.fxgl.dsl.FXGL;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;

/**
 * Extern of the fxgl library's static fxgl class.
 *
 * Aussom usage:
 *   game = fxgl.gameApp("title", 400, 300);   // a GameApp
 *   pane = game.embeddedLaunch();             // an FxObj whose obj is the FXGLPane
 *   gs = fxgl.getGameScene();                 // the running game's GameScene
 */
public class Fxgl {
    //gameApp(string Title, int Width, int Height)
    public AussomType gameApp(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (args.size() < 3 || !(args.get(0) instanceof AussomString) || !(args.get(1) instanceof AussomInt)
                || !(args.get(2) instanceof AussomInt))
            throw new aussomException("fxgl.gameApp(): expecting a string title, an int width and an int height.");
        AussomObject game = env.getEngine().instantiateObject("GameApp");
        ((FxglGameApp) game.getExternObject()).configure(((AussomString) args.get(0)).getValueString(),
                (int) ((AussomInt) args.get(1)).getValue(), (int) ((AussomInt) args.get(2)).getValue());
        return game;
    }

    //getGameScene()
    public AussomType getGameScene(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomObject gs = env.getEngine().instantiateObject("GameScene");
        try {
            ((FxglGameScene) gs.getExternObject()).scene = FXGL.getGameScene();
        } catch (RuntimeException e) {
            throw new aussomException("fxgl.getGameScene(): no game is running. (" + e + ")");
        }
        return gs;
    }
}
