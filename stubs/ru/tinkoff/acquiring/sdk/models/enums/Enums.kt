/*
 * Stand-in for the enums of the Tinkoff acquiring SDK (not served here).
 */
package ru.tinkoff.acquiring.sdk.models.enums

enum class CardStatus { ACTIVE, INACTIVE }

/**
 * Fewer values than the SDK's ResponseStatus, which also has AUTHORIZED and REJECTED.
 */
enum class ResponseStatus { NEW, CONFIRMED, CANCELLED }
