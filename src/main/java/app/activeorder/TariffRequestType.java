/*
 * Kinds of tariff or preference request, named by the step that asks for them.
 */
package app.activeorder;

enum TariffRequestType
{
  GetTarrifs,
  GetTarrifsForCreateOrderStep,
  GetPreferencesForCreateOrderStep,
  GetPreferencesForEditCreateOrderStep,
  GetTarrifsForSummaryStep,
  GetTarrifsForEditingOrder
}
