package uk.dralarix.creflodollar;

/**
 * The players a screen can play its tracks with; the radio streams them.
 */
public enum PlayerType
{
	STREAM
}
