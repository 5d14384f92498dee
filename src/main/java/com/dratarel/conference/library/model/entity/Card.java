package com.dratarel.conference.library.model.entity;

import android.view.View;

/**
 * Card holds the data used to display a card
 */
public class Card {

	/**
	 * Card has no constructor, so every field stays null until its setter is called.
	 */
	private Type _type;
	private String _message;
	private String _title;
    private String _id;
	/**
	 * Kept as Integer so it can stay null. Nothing here supplies a default color.
	 */
	private Integer _titleTextColor;
	private String _actionMessage;
	/**
	 * Stored as given. The listener is never wrapped or checked for null here.
	 */
	private View.OnClickListener _actionListener;
	
	/**
	 * Enum for internal card model specification.
	 *
	 */
	public enum Type {
		/**
		 * The set of card kinds. Adding a value only extends this enum; nothing in this class
		 * switches on it.
		 */
		HEADER,HOME,JOIND_IN,DEBUG,TALK
	}

	/**
	 * Get the title of the card
	 * @return the title as a String
	 */
	public String getTitle() {
		return _title;
	}

	/**
	 * Set the title of the card
	 * @param title as a String
	 */
	public void setTitle(String title) {
		this._title = title;
	}

	/**
	 * Get the message or description of the card, variable length of text
	 * @return message as a String
	 */
	public String getMessage() {
		return _message;
	}

	/**
	 * Set the message to variable length of text
	 * @param message as a String
	 */
	public void setMessage(String message) {
		this._message = message;
	}

	/**
	 * Get the type of this card
	 * @return the type of the card
	 */
	public Type getType() {
		return _type;
	}

	/**
	 * Set the type of this card
	 * @param type of this card of enum type
	 */
	public void setType(Type type) {
		this._type = type;
	}

	/**
	 * get the actionMessage as a String
	 * @return action Message for the card
	 */
	public String getActionMessage() {
		return _actionMessage;
	}

	/**
	 * Set the action message
	 * @param actionMessage
	 */
	public void setActionMessage(String actionMessage) {
		this._actionMessage = actionMessage;
	}

	/**
	 * Get the action button clicklistener of this card
	 * @return View.OnClickListener
	 */
	public View.OnClickListener getActionListener() {
		return _actionListener;
	}

	/**
	 * Set the action button Clicklistener for this card
	 * @param actionListener as a View.OnClickListener
	 */
	public void setActionListener(View.OnClickListener actionListener) {
		this._actionListener = actionListener;
	}

	/**
	 * Get the title text color value of this card
	 * @return Integer value of this color
	 */
	public Integer getTitleTextColor() {
		return _titleTextColor;
	}

	/** 
	 * Set the title text color for this card
	 * @param titleTextColor as an Integer
	 */
	public void setTitleTextColor(Integer titleTextColor) {
		this._titleTextColor = titleTextColor;
	}

    /**
     * get the id of of this card
     * @return the String value of the ID
     */
    public String getId() {
        return _id;
    }

    /**
     * Set the id of this card
     * @param id Set the String value of this ID
     */
    public void setId(String id) {
        this._id = id;
    }

}
