/*
 * Holds the reader's settings as public fields: which barcode symbologies to look for, which
 * directions to read in, and a few scan parameters, all serializable. The copy constructor copies
 * every field from a template, so callers can derive a variant without altering the original.
 */
package lorvitra.bars;

import java.io.Serializable;
import java.util.Properties;

/**********************************************************************
 *
 * Options which select the barcode symbologies and read directions to use.
 */
public class ReadOptions
implements Serializable
{
/**
 * All symbology, checksum and add-on flags start false, so a new instance enables none of them
 * until a caller sets them.
 */
public            boolean                   code11,
                                            code128,
                                            code32,
                                            code39,
                                            code93,
                                            codeCodabar,
                                            codeDataMatrix,
                                            codeEAN13,
                                            codeEAN8,
                                            codeI2of5,
                                            codePatch,
                                            codePDF417,
                                            codeTelepen,
                                            codeUPCa,
                                            codeUPCe,
                                            enforceChecksum,
                                            plus2,
                                            plus5;
/**
 * Of the four directions only east is on by default; the other three start false.
 */
public            boolean                   readEast            = true,
                                            readNorth,
                                            readSouth,
                                            readWest;
public            Object                    reserved;
public            int                       scanInterval        = 5,
                                            scanBarsToRead      = 1;
           /**
            * Package-private, unlike the other fields, so only code in lorvitra.bars can change
            * it, though the copy constructor still carries it across.
            */
           int                              separatorIntensity  = 128;
public            Properties                xOptions            = null;



/**
 * Default constructor for class <code>ReadOptions</code>.
 */
public ReadOptions()
{
super();
}



/**
 * Copy Constructor for class <code>ReadOptions</code>.
 */
public ReadOptions(ReadOptions p_Template)
{
// Runs the field initialisers first, but every field is then overwritten from the template. A null
// template throws NullPointerException on the first copy below.
this();

code11          = p_Template.code11;
code128         = p_Template.code128;
code32          = p_Template.code32;
code39          = p_Template.code39;
code93          = p_Template.code93;
codeCodabar     = p_Template.codeCodabar;
codeDataMatrix  = p_Template.codeDataMatrix;
codeEAN13       = p_Template.codeEAN13;
codeEAN8        = p_Template.codeEAN8;
codeI2of5       = p_Template.codeI2of5;
codePatch       = p_Template.codePatch;
codePDF417      = p_Template.codePDF417;
codeTelepen     = p_Template.codeTelepen;
codeUPCa        = p_Template.codeUPCa;
codeUPCe        = p_Template.codeUPCe;
enforceChecksum = p_Template.enforceChecksum;
plus2           = p_Template.plus2;
plus5           = p_Template.plus5;
readEast        = p_Template.readEast;
readNorth       = p_Template.readNorth;
readSouth       = p_Template.readSouth;
readWest        = p_Template.readWest;
// Copies the reference only, so the copy and the template share the same reserved object.
reserved        = p_Template.reserved;
scanInterval    = p_Template.scanInterval;
scanBarsToRead  = p_Template.scanBarsToRead;
separatorIntensity
                = p_Template.separatorIntensity;
// The same Properties instance is shared, so later changes to one instance's xOptions entries
// appear in the other as well.
xOptions        = p_Template.xOptions;
}
}
