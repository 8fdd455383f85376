/*
 * Names the kinds of request for corporate account details; init is the only one.
 */
package ru.calbeto.maximaclient.app.corporate;

/**
 * Which details of a corporate account the report asks for; init is the first request, which
 * brings the account's customers and passengers.
 */
public enum CorporateDetails {
    init
}
