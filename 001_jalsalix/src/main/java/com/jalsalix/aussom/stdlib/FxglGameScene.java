package com.jalsalix.aussom.stdlib;

import com.almasb.fxgl.app.scene.GameScene;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

/**
 * Extern of the fxgl.GameScene library's GameScene class: the running game's scene. Made by
 * fxgl.getGameScene().
 */
public class FxglGameScene {
    GameScene scene = null;

    //addUINode(FxObj Node)
    public AussomType addUINode(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (this.scene == null)
            throw new aussomException("GameScene.addUINode(): no game scene. Use fxgl.getGameScene().");
        this.scene.addUINode(FxObj.node(args.isEmpty() ? null : args.get(0), "GameScene.addUINode()"));
        return env.getClassInstance();
    }
}
