/*
 * Describes how the reader animates to a page. The two nested enums map document ids and numbers
 * to types and fall back to SLIDE and NONE for values they do not know.
 */
package com.ralvavan.dp.reader.model;

/**
 * How the reader animates to a page.
 */
public class PageTransition {

    public enum TransitionType {
        SLIDE("slide"), FADE("fade"), COVER("cover"), NONE("none");

        private String _typeId;

        TransitionType(String typeId) {
            _typeId = typeId;
        }

        /**
         * @return the type of that id (ignoring case), SLIDE for an unknown one
         */
        public static TransitionType getTransitionType(String typeId) {
            // Example: "Fade" gives FADE and "zoom" gives SLIDE; a null id also gives SLIDE, since
            // equalsIgnoreCase(null) is false.
            for (TransitionType type : values()) {
                if (type._typeId.equalsIgnoreCase(typeId)) {
                    return type;
                }
            }
            return SLIDE;
        }
    }

    public enum ParallaxType {
        NONE(0), HORIZONTAL(1), VERTICAL(2);

        private int _value;

        ParallaxType(int value) {
            _value = value;
        }

        /**
         * @return the type of that value, NONE for an unknown one
         */
        public static ParallaxType getParallaxType(int value) {
            // Example: 2 gives VERTICAL and 5 gives NONE.
            for (ParallaxType type : values()) {
                if (type._value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    private String _id;
    /**
     * Defaults: a 0.3 second slide without fade or parallax, which is also what getDefault hands
     * back.
     */
    private float _duration = 0.3f;
    private TransitionType _type = TransitionType.SLIDE;
    private boolean _useFade;
    private ParallaxType _parallaxType = ParallaxType.NONE;
    /**
     * Stays 0 until setParallaxAmplitude runs.
     */
    private float _parallaxAmplitude;

    /**
     * @return the transition of a page that names none
     */
    public static PageTransition getDefault(Constants.AVEDocumentType documentType) {
        // The document type is not consulted, and each call builds a new instance, so a caller can
        // change the result without touching other pages' transitions.
        return new PageTransition();
    }

    public void setId(String id) {
        _id = id;
    }

    /**
     * @return the duration in seconds
     */
    public float getDuration() {
        return _duration;
    }

    public void setDuration(float duration) {
        _duration = duration;
    }

    public TransitionType getType() {
        return _type;
    }

    public void setType(TransitionType type) {
        _type = type;
    }

    public boolean isUseFade() {
        return _useFade;
    }

    public void setUseFade(boolean useFade) {
        _useFade = useFade;
    }

    public void setParallaxType(ParallaxType parallaxType) {
        _parallaxType = parallaxType;
    }

    public void setParallaxAmplitude(float parallaxAmplitude) {
        _parallaxAmplitude = parallaxAmplitude;
    }
}
