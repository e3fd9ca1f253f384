/*
 * Acts as a quiz container that forwards generic actions to its child layout elements, gathers
 * what they report back, and either shows a check summary popup or sends score maps to a web
 * server controller listener. Both result lists are cleared just before an action is forwarded and
 * read right after it. Results therefore count only if they are added while the forwarding call
 * runs. Auto-saved quizzes forward "load" when loaded and "save" when unloaded. Submission sends
 * one start map, one map per collected score, then one end map with the aggregated result.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout element analyzing the answers of the child quizz
 *
 */
public class LEQuizz extends LayoutElement<LEQuizzDescription> implements IGenActionExecutor<Map<String, String>>
{

    /**
     * Format result
     * 
     */
    public class QuizzAnswerResult
    {
        public int _correctAnswers;
        public int _nbOfQuestions;

        /**
         * One child's contribution to a check: its correct answer count and its question count,
         * which the check sums across every entry in the list.
         */
        public QuizzAnswerResult(int correctAnswers, int nbOfQuestions)
        {
            _correctAnswers = correctAnswers;
            _nbOfQuestions = nbOfQuestions;
        }

        public int getCorrectAnswers()
        {
            return _correctAnswers;
        }

        public void setCorrectAnswers(int correctAnswers)
        {
            this._correctAnswers = correctAnswers;
        }

        public int getNbOfQuestions()
        {
            return _nbOfQuestions;
        }

        public void setNbOfQuestions(int answersCount)
        {
            this._nbOfQuestions = answersCount;
        }
    }

    /**
     * Phases of one submission, sent in order: startSubmit once, scoreSubmit once per collected
     * score, endSubmit once; getMapToSubmit labels startSubmit "launched" and the other two
     * "completed".
     */
    public static enum QuizzSubmitRequestType
    {
        startSubmit,
        scoreSubmit,
        endSubmit;
    }

    /**
     * Filled through setCheckResult while a "check" is forwarded, and cleared at the start of each
     * check.
     */
    protected List<QuizzAnswerResult> _answersResult;
    /**
     * Ten dips converted to pixels; field initializers run after super(context), so getContext()
     * is available here. Rows use twice this value on each side and this value above.
     */
    protected int _popupMargin = Pixels.convertDipsToPixels(getContext(), 10);

    /**
     * Filled through addScoreToSubmit while "getScore" is forwarded, and cleared at the start of
     * each submit.
     */
    protected List<SubmitResult> _scoreToSubmit;
    /**
     * Stays null unless the reader settings supply a listener; submitEducationScoreController does
     * nothing while it is null.
     */
    protected WebServerControllerListener _webServerControllerListener;

    public LEQuizz(Context context)
    {
        super(context);

        _answersResult = new ArrayList<QuizzAnswerResult>();
        _scoreToSubmit = new ArrayList<LEQuizz.SubmitResult>();
    }

    @Override
    public void onPreload()
    {
    }

    @Override
    public void onLoad()
    {
        // When the quiz is auto-saved, loading forwards a load action to every child. It is posted,
        // so it runs after what the children posted at preload, which builds their fields.
        if (_layoutElementDescription.isAutoSaved())
        {
            final AveGenAction action = new AveGenAction("load");
            _handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    executeGenAction(action);
                }
            });
        }
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onPause()
    {

    }

    /**
     * Unlike load, the save is forwarded synchronously, so children receive it before unloading
     * continues.
     */
    @Override
    public void onUnload()
    {
        if (_layoutElementDescription.isAutoSaved())
        {
            executeGenAction(new AveGenAction("save"));
        }
    }

    @Override
    public void onDestroy()
    {

    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener()
    {
        return null;
    }

    /**
     * The listener is only overwritten when the settings hold a non-null one, so an earlier
     * listener survives a description that has none.
     */
    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription)
    {
        super.setLayoutElementDescription(layoutElementDescription);

        if (getLayoutElementDescription().getReaderSettings().getWebServerControllerListener() != null)
        {
            _webServerControllerListener = getLayoutElementDescription().getReaderSettings().getWebServerControllerListener();
        }
    }

    /**
     * Transfert ActionGen to its child
     * 
     * @param genericAction
     *            action to transfert
     */
    private void transfertAveAction(AveGenAction genericAction)
    {
        // Builds one AveGenAction per child id from the given action, with that child's content id
        // set, then runs them together through performOnAveActions.
        List<AveActionDescription> actionToExecute = new ArrayList<AveActionDescription>();
        for (String currentLayoutElementId : getLayoutElementDescription().getLayoutElementIds())
        {
            AveGenAction current = new AveGenAction(genericAction);
            current.setContentId(currentLayoutElementId);
            actionToExecute.add(current);
        }
        performOnAveActions(actionToExecute);
    }

    /**
     * Only save, show, resetSelection, reset and load are forwarded to children; any other name is
     * silently ignored here.
     */
    @Override
    public void executeGenAction(AveGenAction genericAction)
    {
        String actionName = genericAction.getActionName();
        if (actionName.equals("save"))
        {
            transfertAveAction(genericAction);
        }
        else if (actionName.equals("show"))
        {
            transfertAveAction(genericAction);
        }
        else if (actionName.equals("resetSelection"))
        {
            transfertAveAction(genericAction);
        }
        else if (actionName.equals("reset"))
        {
            transfertAveAction(genericAction);
        }
        else if (actionName.equals("load"))
        {
            transfertAveAction(genericAction);
        }
    }

    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<Map<String, String>> actionData)
    {
    }

    /**
     * Handles "check" and "submit", which need the sender view or collect results; every other
     * name falls back to the single-argument executeGenAction.
     */
    @Override
    public void executeGenAction(View sender, AveGenAction genericAction)
    {
        if (genericAction.getActionName().equals("check"))
        {
            // Cleared before forwarding so only results reported during this check are summed.
            _answersResult.clear();
            transfertAveAction(genericAction);

            int nbOfCorrectAnswers = 0;
            int nbOfQuestions = 0;
            // Null entries are skipped. Example: children reporting (2 correct, 3 questions) and
            // (0, 1) give 2 correct out of 4 questions.
            for (QuizzAnswerResult currentResult : _answersResult)
            {
                if (currentResult != null)
                {
                    nbOfCorrectAnswers += currentResult.getCorrectAnswers();
                    nbOfQuestions += currentResult.getNbOfQuestions();
                }
            }

            // Incorrect is questions minus correct, and percent is truncated: 2 of 3 gives 66, not
            // 67. Math.max makes zero questions show 0% instead of dividing by zero.
            final PopupWindow popup = buildPopupResult(nbOfCorrectAnswers, nbOfQuestions - nbOfCorrectAnswers, (int) (((float) nbOfCorrectAnswers / Math.max(nbOfQuestions, 1)) * 100));

            // Measuring with UNSPECIFIED gives the content's natural width before it is shown,
            // which the horizontal offset needs.
            popup.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            final int pWidth = popup.getContentView().getMeasuredWidth();
            final int vHeight = sender.getHeight();

            final int[] location = new int[2];
            sender.getLocationOnScreen(location);

            // The popup's left edge sits a quarter of its width left of the sender's left edge,
            // and its top sits at the sender's bottom on screen.
            popup.showAtLocation(sender, Gravity.NO_GRAVITY, location[0] - (pWidth / 4), location[1] + vHeight);
        }
        else if (genericAction.getActionName().equals("submit"))
        {
            // Scores added while "getScore" is forwarded are queued and then submitted in the
            // order they were added.
            _scoreToSubmit.clear();
            transfertAveAction(new AveGenAction("getScore"));
            submitEducationScoreController(_scoreToSubmit);
        }
        else
        {
            executeGenAction(genericAction);
        }
    }

    /**
     * Builds a wrap-content popup of three black text rows: percent, correct count, incorrect
     * count. It is not focusable and not touchable, so it only displays the summary.
     */
    private PopupWindow buildPopupResult(int correctAnswer, int incorrectAnswer, int percentResult)
    {
        final PopupWindow popupFolder = new PopupWindow(getContext());
        popupFolder.setBackgroundDrawable(getResources().getDrawable(R.drawable.afdpreaderengine_popup_background));
        // Set the width and height of the PopupWindow, may be specify
        // ViewGroup.LayoutParams.MATCH_PARENT, or
        // ViewGroup.LayoutParams.WRAP_CONTENT
        popupFolder.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupFolder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Allow outside touch to close the window
        popupFolder.setOutsideTouchable(true);

        // Set the popupWindow not focusable
        popupFolder.setFocusable(false);

        popupFolder.setTouchable(false);

        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // Every row gets the same side margins and top margin; only the last row also gets a
        // bottom margin, which closes the popup with a gap. With 10 dip the sides are 20 dip.
        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listViewParams.setMargins(_popupMargin * 2, _popupMargin, _popupMargin * 2, 0);
        LinearLayout.LayoutParams listViewLastItemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listViewLastItemParams.setMargins(_popupMargin * 2, _popupMargin, _popupMargin * 2, _popupMargin);

        TextView purcentCorrectAnswer = new TextView(getContext());
        purcentCorrectAnswer.setText(getResources().getString(R.string.afdpreaderengine_lequizz_check_percentresult, percentResult));
        purcentCorrectAnswer.setTextColor(Color.BLACK);

        TextView correctAnswerView = new TextView(getContext());
        correctAnswerView.setText(getResources().getString(R.string.afdpreaderengine_lequizz_check_correctanswers, correctAnswer));
        correctAnswerView.setTextColor(Color.BLACK);

        TextView incorrectAnswerView = new TextView(getContext());
        incorrectAnswerView.setText(getResources().getString(R.string.afdpreaderengine_lequizz_check_incorrectanswers, incorrectAnswer));
        incorrectAnswerView.setTextColor(Color.BLACK);

        rootLayout.addView(purcentCorrectAnswer, listViewParams);
        rootLayout.addView(correctAnswerView, listViewParams);
        rootLayout.addView(incorrectAnswerView, listViewLastItemParams);

        popupFolder.setContentView(rootLayout);
        return popupFolder;
    }

    /**
     * Appends one result to the list that the current check sums.
     */
    public void setCheckResult(int correctAnswer, int nbOfQuestion)
    {
        QuizzAnswerResult answer = new QuizzAnswerResult(correctAnswer, nbOfQuestion);
        if (!_answersResult.contains(answer))
        {
            _answersResult.add(answer);
        }
    }

    /**
     * Skips a score equal to one already queued, where equality is the same display name and the
     * same results names; the score values are not compared.
     */
    public void addScoreToSubmit(SubmitResult scores)
    {
        if (!_scoreToSubmit.contains(scores))
        {
            _scoreToSubmit.add(scores);
        }
    }

    /**
     * <ul>
     * <li>- Request type = startSubmit</li>
     * <li>- Request type = scoreSubmit</li>
     * <li>- Request type = endSubmit</li>
     * </ul>
     * 
     * @param scores
     */
    public void submitEducationScoreController(List<SubmitResult> scores)
    {
        // Runs only when the listener is a QuizzWebServerControllerListener. The start map carries
        // no score, so it has no result keys.
        if (_webServerControllerListener != null && _webServerControllerListener instanceof QuizzWebServerControllerListener)
        {
            ((QuizzWebServerControllerListener) _webServerControllerListener).onRequestReceived(getMapToSubmit(QuizzSubmitRequestType.startSubmit, null));

            float sumScore = 0;
            float sumMaxScore = 0;

            boolean requireScore = false;

            // Every score is sent as its own scoreSubmit map, but only those requiring a score add
            // to the sums used for the end result.
            for (SubmitResult currentScore : scores)
            {
                if (currentScore.requireScore())
                {
                    sumScore += currentScore.getScore();
                    sumMaxScore += currentScore.getMaxScore();

                    requireScore = true;

                }

                ((QuizzWebServerControllerListener) _webServerControllerListener).onRequestReceived(getMapToSubmit(QuizzSubmitRequestType.scoreSubmit, currentScore));
            }

            // Send endSubmit
            SubmitResult quizzResult = new SubmitResult();
            // The end result uses the ratio of summed scores to summed maxima. Example: scores 3/4
            // and 1/4 give 4/8 = 0.5, which counts as correct; with a description max score of 10
            // the submitted score is 5.
            quizzResult.setIsCorrect(sumScore / sumMaxScore >= 0.5);
            quizzResult.setScore(getLayoutElementDescription().getMaxScore() * (sumScore / sumMaxScore));
            quizzResult.setMaxScore(getLayoutElementDescription().getMaxScore());
            quizzResult.setRequireScore(requireScore);

            // Completion is re-derived from the scaled score with the same 0.5 threshold. It is
            // set only when at least one entry required a score, and otherwise stays false from
            // the constructor.
            if (quizzResult.requireScore() && (quizzResult.getScore() / quizzResult.getMaxScore() >= 0.5))
            {
                quizzResult.setIsCompleted(true);
            }

            ((QuizzWebServerControllerListener) _webServerControllerListener).onRequestReceived(getMapToSubmit(QuizzSubmitRequestType.endSubmit, quizzResult));

        }

    }

    /**
     * Builds one request map. It holds connection fields from the reader settings' quiz connection
     * data, the activity id, a verb whose id is a fixed prefix followed by the display word,
     * definition texts, and result fields when a score is given.
     */
    public Map<String, Object> getMapToSubmit(QuizzSubmitRequestType type, SubmitResult score)
    {
        String display = "completed";
        String verbId = "http://adlnet.gov/expapi/verbs/";
        if (type == QuizzSubmitRequestType.startSubmit)
        {
            display = "launched";
        }

        verbId += display;

        QuizzConnectionData data = getLayoutElementDescription().getReaderSettings().getQuizzConnectionData();
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("EDUCATION_DATAMAP_ENDPOINT", data.getEndPoint());
        resultMap.put("EDUCATION_DATAMAP_USERNAME", data.getUserName());
        resultMap.put("EDUCATION_DATAMAP_PASSWORD", data.getPassword());
        resultMap.put("EDUCATION_DATAMAP_ACCOUNT_HOMEPAGE", data.getAccountHomePage());
        resultMap.put("EDUCATION_DATAMAP_ACCOUNT_NAME", data.getAccountName());
        resultMap.put("EDUCATION_DATAMAP_ACTOR_NAME", data.getActorName());
        resultMap.put("EDUCATION_DATAMAP_ACTOR_MBOX", data.getActorMail());
        // Every map carries this same fixed grouping id, whatever the phase.
        resultMap.put("EDUCATION_DATAMAP_GROUPING_ID", "http://cloud.publisher.example/app/com.publisher.kiosk.hd");
        resultMap.put("EDUCATION_DATAMAP_OBJECT_ID", getLayoutElementDescription().getActivityId());

        // Start and end maps describe the activity with the description's name and description.
        // Score maps use the score's display name for both fields, and omit both when no score is
        // passed.
        if (type != QuizzSubmitRequestType.scoreSubmit)
        {
            resultMap.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME", getLayoutElementDescription().getActivityName());
            resultMap.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION", getLayoutElementDescription().getActivityDescription());
        }
        else
        {
            if (score != null)
            {
                resultMap.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME", score.getDisplayName());
                resultMap.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION", score.getDisplayName());

            }
        }

        resultMap.put("EDUCATION_DATAMAP_VERB_ID", verbId);
        resultMap.put("EDUCATION_DATAMAP_VERB_DISPLAY", display);

        // Result keys appear only with a score. The score key is a ratio, so 3 of 4 is sent as
        // 0.75, and it and completion are added only when the score requires one.
        if (score != null)
        {
            resultMap.put("EDUCATION_DATAMAP_RESULT_SUCESS", score.isCorrect());
            resultMap.put("EDUCATION_DATAMAP_RESULT_REPONSE", score.getResultsNames());
            if (score.requireScore())
            {
                resultMap.put("EDUCATION_DATAMAP_RESULT_SCORE", score.getScore() / score.getMaxScore());
                resultMap.put("EDUCATION_DATAMAP_RESULT_COMPLETION", score.isCompleted());
            }
        }

        return resultMap;
    }

    /**
     * One score entry, used both for a child's score and for the aggregated end result. It
     * defaults to zero score and maximum, correct, not completed, null names and no score
     * required.
     */
    public static class SubmitResult
    {

        private double _score;
        private double _maxScore;
        private boolean _isCorrect;
        private boolean _isCompleted;
        private String _displayName;
        private String _resultsNames;
        private boolean _requireScore;

        public SubmitResult()
        {
            _score = 0;
            _maxScore = 0;
            _isCorrect = true;
            _isCompleted = false;
            _displayName = null;
            _resultsNames = null;
            _requireScore = false;
        }

        public double getScore()
        {
            return _score;
        }

        public void setScore(double score)
        {
            this._score = score;
        }

        public double getMaxScore()
        {
            return _maxScore;
        }

        public void setMaxScore(double maxScore)
        {
            this._maxScore = maxScore;
        }

        public boolean isCorrect()
        {
            return _isCorrect;
        }

        public void setIsCorrect(boolean isCorrect)
        {
            this._isCorrect = isCorrect;
        }

        public boolean isCompleted()
        {
            return _isCompleted;
        }

        public void setIsCompleted(boolean isCompleted)
        {
            this._isCompleted = isCompleted;
        }

        public String getDisplayName()
        {
            return _displayName;
        }

        public void setDisplayName(String displayName)
        {
            this._displayName = displayName;
        }

        public String getResultsNames()
        {
            return _resultsNames;
        }

        public void setResultsNames(String resultsNames)
        {
            this._resultsNames = resultsNames;
        }

        public boolean requireScore()
        {
            return _requireScore;
        }

        public void setRequireScore(boolean requireScore)
        {
            this._requireScore = requireScore;
        }

        /**
         * Two results are equal when their display names and results names match, with nulls
         * comparing equal to nulls through TextUtils.equals. This is what lets addScoreToSubmit
         * drop repeats.
         */
        @Override
        public boolean equals(Object o)
        {
            return (o instanceof SubmitResult && TextUtils.equals(_displayName, ((SubmitResult) o).getDisplayName()) && TextUtils.equals(_resultsNames, ((SubmitResult) o).getResultsNames()));
        }
    }
}
