/*
 * Row click callbacks by list position, where deleting defaults to a no-op.
 */
package com.nordator.teslainverter.Interfaces;

public interface IViewClickListener {

    void onItemClick(int position);

    default void onDeleteClick(int position) {

    }

    void onEditClick(int position);

}
