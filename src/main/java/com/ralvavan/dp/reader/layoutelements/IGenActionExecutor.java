/*
 * Contract for layout elements that run generic actions. LayoutElement.performOnAveAction finds
 * the action's target among its container's children and, when the target implements this, calls
 * the two-argument form with itself as sender.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveGenAction;

import java.util.List;

/**
 * A layout element that executes generic actions aimed at it.
 *
 * @param <T> the kind of data a generic parser hands back to it
 */
public interface IGenActionExecutor<T> {

    void executeGenAction(AveGenAction action);

    /**
     * @param sender the element performing the action
     */
    void executeGenAction(View sender, AveGenAction action);

    /**
     * Receives the list of T that a parser produced for the action that asked for it.
     */
    void executeGenericParserResult(AveGenAction action, List<T> data);
}
