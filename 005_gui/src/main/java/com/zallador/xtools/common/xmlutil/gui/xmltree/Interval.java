package com.zallador.xtools.common.xmlutil.gui.xmltree;

/**
 * The class <code>Interval</code> holds a range of character indexes. Both the begin and the end
 * index belong to the range.
 * <P>
 */
public class Interval
{
  // Attributes
  protected int begin;
  /**
   * end is inclusive: begin 2 and end 7 cover 6 characters, so substring needs end + 1.
   */
  protected int end;

  public Interval(int begin, int end)
  {
    this.begin = begin;
    this.end = end;
  }

  //--- Public Methods -------------------------------------------------------------------------//
  public int getBegin()
  {
    return begin;
  }

  public int getEnd()
  {
    return end;
  }
}
