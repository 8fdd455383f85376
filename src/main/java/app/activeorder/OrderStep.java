/*
 * Steps of the order flow, covering address picking, comment, date, options, tariffs, price and
 * summary.
 */
package app.activeorder;

public enum OrderStep
{
  Unknown,
  AddrFromMap,
  AddrFromList,
  AddrFromConfirm,
  AddrToSelector,
  AddrToList,
  AddrToFromMap,
  Commment,
  DateTime,
  Options,
  Summary,
  CreateOrder,
  List,
  TariffSelector,
  Preferences,
  UserPrice,
}
