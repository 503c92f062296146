// Stand-in for Minecraft 26.1 (net.minecraft.client.CameraType): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client;

/** First or third person view. */
public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK;

    public boolean isFirstPerson() {
        return this == FIRST_PERSON;
    }
}
