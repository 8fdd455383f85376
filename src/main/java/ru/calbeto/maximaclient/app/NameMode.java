/*
 * Selects which of Address's name and fullName is displayed; Default acts like Name.
 */
package ru.calbeto.maximaclient.app;

public enum NameMode {
    Default,
    Name,
    FullName,
    Name_FullName;
}
