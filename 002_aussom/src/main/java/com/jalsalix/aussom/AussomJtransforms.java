package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;

/**
 * Static module for the JTransforms library. Exposes the JTransforms version
 * string and a feature summary.
 *
 * Aussom usage:
 *   v := JTransforms.version();           // "3.1"
 *   info := JTransforms.info();           // Map of version, license, precisions and transforms
 */
public class AussomJtransforms {

    /**
     * This is a fixed string, not queried from the library. Both version() and info() return it.
     */
    private static final String JTRANSFORMS_VERSION = "3.1";

    //version()
    public AussomType version(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomString(JTRANSFORMS_VERSION);
    }

    //info()
    public AussomType info(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Builds a new map on every call with the keys version, license, precisions and
        // transforms.
        AussomMap out = new AussomMap();
        out.put("version", new AussomString(JTRANSFORMS_VERSION));
        out.put("license", new AussomString("BSD 2-Clause"));
        AussomList precisions = new AussomList();
        precisions.add(new AussomString("double"));
        precisions.add(new AussomString("float"));
        out.put("precisions", precisions);
        AussomList transforms = new AussomList();
        transforms.add(new AussomString("FFT"));
        transforms.add(new AussomString("DCT"));
        transforms.add(new AussomString("DST"));
        transforms.add(new AussomString("DHT"));
        out.put("transforms", transforms);
        return out;
    }
}
