/*
 * Plain enum of five edit kinds; the constants carry no data, fields or behaviour.
 */
package app.activeorder;

/**
 * Constant names are lower-case, so valueOf lookups must match exactly.
 */
public enum EditKind
{
  editAddrFrom,
  editAddrFromConfirm,
  editAddrTo,
  tutorial,
  editAddrFromMap;
}
