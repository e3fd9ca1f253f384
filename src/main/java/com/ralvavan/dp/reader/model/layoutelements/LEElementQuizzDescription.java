package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Describes one quiz element: answers keyed by their text, each flagged correct or not, plus the
 * element type and a default text.
 */
public class LEElementQuizzDescription extends LayoutElementDescription
{
    private static final long serialVersionUID = 1L;

    /**
     * The different type of the LEQuestion.
     */
    public static final String ELEMENT_TYPE_TEXTCHOICE = "textChoice";
    public static final String ELEMENT_TYPE_MULTICHOICE = "multiChoice";

    /**
     * The list of answers
     */
    protected Map<String, Boolean> _answers;

    /**
     * The type of the element to show.
     */
    protected String _elementType;

    /**
     * The default text.
     */
    protected String _defaultText;

    public LEElementQuizzDescription()
    {
        super();

        // A HashMap gives no fixed order, so getChoices and getCorrectAnswer follow hash order for
        // objects built here. The typed constructor uses a LinkedHashMap instead.
        _answers = new HashMap<String, Boolean>();
        _elementType = ELEMENT_TYPE_TEXTCHOICE;
    }

    /**
     * Get the type of the LEQuestion.
     * 
     * @return The type of the LEQuestion.
     */
    public String getElementType()
    {
        return _elementType;
    }

    /**
     * Set the type of the LEQuestion
     * 
     * @param elementType The type of the LEQuestion.
     */
    public void setElementType(String elementType)
    {
       
        // Any other value, null included, falls back to textChoice. Matching ignores case, so
        // through this setter the type is always one of the two constants.
        if (elementType != null && elementType.equalsIgnoreCase(ELEMENT_TYPE_MULTICHOICE))
        {
           _elementType = ELEMENT_TYPE_MULTICHOICE;
        }
        else
            _elementType = ELEMENT_TYPE_TEXTCHOICE;
    }

    /**
     * Add an answer to the current element.
     * 
     * @param answer The text of the answer.
     * @param isGoodAnswer True id it's the good answer.
     */
    public void addAnswer(String answer, boolean isGoodAnswer)
    {
        // The text is the key, so adding the same text again replaces its earlier correctness
        // flag.
        _answers.put(answer, isGoodAnswer);
    }

    /**
     * Remove an answer.
     * 
     * @param answer The answer to remove
     */
    public void removeAnswer(String answer)
    {
        _answers.remove(answer);
    }

    /**
     * Check if the answer text is a correct answer.
     * 
     * @param answer The text answer to check.
     * @return True if it is the good answer.
     */
    public boolean isCorrectAnswer(String answer)
    {
        // Unknown text yields false. The containsKey check keeps a missing entry from being
        // unboxed as null.
        if (_answers.containsKey(answer))
            return _answers.get(answer);

        return false;
    }

    /**
     * Get the default text.
     * 
     * @return The default text.
     */
    public String getDefaultText()
    {
        return _defaultText;
    }

    /**
     * Set the default text.
     * 
     * @param defaultText The default text
     */
    public void setDefaultText(String defaultText)
    {
        _defaultText = defaultText;
    }

    /**
     * The type is stored as given, without the normalisation done by setElementType. The
     * LinkedHashMap keeps answers in insertion order.
     */
    public LEElementQuizzDescription(String type)
    {
        super();
        this._userInteractionEnable = true;
        this._answers = new LinkedHashMap<String, Boolean>();
        this._elementType = type;
    }

    /**
     * Get the list of choices available in this questions.
     * 
     * @return The list of choices.
     */
    public List<String> getChoices()
    {
        // Returns a copy, so changing the returned list never alters the stored answers.
        return new LinkedList<String>(_answers.keySet());
    }

    /**
     * Get the answer text of the correct answer.
     * 
     * @return The text of the correct answer.
     */
    public String getCorrectAnswer()
    {
        // Returns the first answer flagged correct, in map order. Returns an empty string when no
        // answer is flagged or none exist.
        for (String s : _answers.keySet())
        {
            if (_answers.get(s))
                return s;
        }
        return "";
    }
}
