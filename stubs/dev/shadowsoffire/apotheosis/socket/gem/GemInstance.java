// Stand-in for Apotheosis' GemInstance: a gem in a socket.
package dev.shadowsoffire.apotheosis.socket.gem;

public record GemInstance(Gem getGem) {
}
