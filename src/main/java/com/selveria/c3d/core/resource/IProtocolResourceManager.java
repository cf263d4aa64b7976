package com.selveria.c3d.core.resource;

/**
 * Der IProtocolResourceManager ermoeglicht den Umgang mit verschiedenen
 * Protokollen.
 * Grober Aufbau/Ablauf:
 *  - Definieren von verschiedenen Protokollen
 *  - Instanzierung der IProtocolFileSysteme
 *  - mit IProtocolIterator wird eine verkettete Liste der Protokollfilesysteme im
 *    IProtocolResourceManager erstellt. Beim Abfragen von Files wird mit diesem Iterator geprueft
 *    welche Protokollfiles zustaendig sind und dann der entsprechende File zurueckgegeben.
 *    Bsp.: Liste der File-Protokolle: C3DFiles:, CCFiles:
 *        1. Liste von Filenames mit dem Protokollkürzel wird abgearbeitet.
 *        2. Jeder FileName wird vom FileSystem geprueft, ob es die Datei finden kann. Wenn nein, wird der File
 *           von nachfolgenden FileSystmen gesucht. Findet keines der FileSysteme den File, wird null zurueckgegeben.
 *        - implizierte Regelung der Suchreihenfolge, wenn 2 oder mehr gleichnamige Files in verschiednene FileSystems
 *          sind; wird zuerst vom in der Liste oben stehende gesucht.
 *
 *
 *
 * 
 */
public interface IProtocolResourceManager {

	/**
	 * Priority sets the position in the file system list. The first system in that order that
	 * finds a file wins, so a same-named file in a later system is never reached. Unregistering
	 * takes the same instance that was registered.
	 */
	public final static String ID = "PROTOCOL_RESOURCE_MANAGER";
	/***
	 * Registriert ein neues Protokollfilesystem
	 *
	 * @param protocolFileSystem - Das neue Protokollfilesystem
	 * @param priority - Die Priorität, also die Position in der Liste
	 */
	public void registerProtocolFileSystem(
					IProtocolFileSystem protocolFileSystem, int priority);

	/**
	 * Deregistriert ein Protokollfilesystem
	 *
	 * @param protocolFileSystem das Protokollfilesystem
	 */
	public void unregisterProtocolFileSystem(
					IProtocolFileSystem protocolFileSystem);

}
