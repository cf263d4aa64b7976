package com.selveria.c3d.core.resource;

/**
 *  Ein IProtocolIterator ist vergleichbar mit einer NodeList in einem jTree
 *  Hier sind alle IProtocolFileSysteme gespeichert; bei einem getFile oder ähnlichem
 *  wird anhand des Protokolls im IPathNamen und des zu bedienenden Prokolls eines
 *  IProtocolFileManagers entschieden, ob dieser nächste Element in der Liste für den
 *  Befehl zuständig ist, oder der folgende usw
 *
 * 
 */
public interface IProtocolIterator {

	/**
	 * Liefert das auf das uebergebene folgende ProtocolFileSystem
	 *
	 * @param protocolFileSystem vom Type IProtocolFileSystem
	 * @return das nächste ProtocollFileSystem
	 */
	public IProtocolFileSystem next(
					IProtocolFileSystem protocolFileSystem);
}
