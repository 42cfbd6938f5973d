/*
 * Describes one expandable list entry by an int resource value, an optional header flag and two
 * animation flags. The constructors fix the resource and header state, and only the animation
 * flags can change afterwards.
 */
package com.Renrivo.android.slitte.data.model;

public class ExpandableGroup
{
	private boolean	m_isHeader	= false;
	private int		mRessource;

	public ExpandableGroup(int _ressource)
	{
		super();
		this.mRessource = _ressource;
		misExpandanimated = false;
	}

	public ExpandableGroup(int _ressource, boolean _isHeader)
	{
		super();
		this.mRessource = _ressource;
		this.misExpandanimated = false;
		m_isHeader = _isHeader;
	}

	public boolean isHeader()
	{
		return m_isHeader;
	}

	public int getRessource()
	{
		return mRessource;
	}

	public void setIsExpandAnimated(boolean _value)
	{
		misExpandanimated = _value;
	}

	public boolean isExpandAnimated()
	{
		return misExpandanimated;
	}

	public void setIsCollapseAnimated(boolean _value)
	{
		misCollapsAnimated = _value;
	}

	public boolean isCollapseAnimated()
	{
		return misCollapsAnimated;
	}

	private boolean misExpandanimated;
	private boolean misCollapsAnimated;
}
