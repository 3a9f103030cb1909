// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.ClientRoleOptions, written from the project's callers.
package io.agora.rtc2;

/** Passed with onClientRoleChanged; the project reads none of its settings. */
public class ClientRoleOptions {
}
