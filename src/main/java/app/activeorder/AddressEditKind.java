package app.activeorder;

/**
 * Constant names are lower-case, so valueOf lookups must match exactly.
 */
public enum AddressEditKind
{
  editAddrFrom,
  editAddrFromConfirm,
  editAddrTo,
  tutorial,
  editAddrFromMap;
}
