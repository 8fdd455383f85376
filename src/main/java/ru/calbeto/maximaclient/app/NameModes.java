/*
 * Maps NameMode values to the integer codes 1 to 3 and back.
 */
package ru.calbeto.maximaclient.app;

public final class NameModes {
    public static NameMode fromCode(int code) {
        switch (code) {
            case 1:
                return NameMode.Name;
            case 2:
                return NameMode.FullName;
            case 3:
                return NameMode.Name_FullName;
        }
        // Any code other than 1, 2 or 3, including 0, maps to Name.
        return NameMode.Name;
    }

    public static int toCode(NameMode nameMode) {
        switch (nameMode) {
            case Name:
                return 1;
            case FullName:
                return 2;
            case Name_FullName:
                return 3;
        }
        // Default has no code of its own and gives 0, which fromCode reads back as Name.
        return 0;
    }
}
