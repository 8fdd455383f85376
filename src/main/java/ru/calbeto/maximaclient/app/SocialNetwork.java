/*
 * Enumerates the social network kinds Twitter, FB and VK, plus Unknown.
 */
package ru.calbeto.maximaclient.app;

public enum SocialNetwork {
    Unknown,
    Twitter,
    FB,
    VK
}
