/*
 * Stores a named text style's values, set one by one after construction. Numbers stay 0 and
 * strings stay null until their setters run.
 */
package com.ralvavan.dp.reader.model;

/**
 * A named text style of the document.
 */
public class TextStyle {

    private String _name;
    private String _textAlignment;
    private String _textFontName;
    private String _textFontPath;
    private String _textColor;
    private float _lineSpacing;
    private float _textSize;
    private float _kern;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setTextAlignment(String textAlignment) {
        _textAlignment = textAlignment;
    }

    public void setTextFont(String fontName, String fontPath) {
        // Name and path are set together, so this setter always stores a font with the file it
        // comes from.
        _textFontName = fontName;
        _textFontPath = fontPath;
    }

    public void setTextColor(String textColor) {
        _textColor = textColor;
    }

    public void setLineSpacing(float lineSpacing) {
        _lineSpacing = lineSpacing;
    }

    public void setTextSize(float textSize) {
        _textSize = textSize;
    }

    public void setKern(float kern) {
        _kern = kern;
    }
}
