// Stand-in für den Host (NeoForge): Client- oder Server-Seite.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
