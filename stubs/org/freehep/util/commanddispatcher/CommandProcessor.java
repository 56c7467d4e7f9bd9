/*
 * Plain stand-in for the host's class of this name: the base of command handlers. Each public
 * no-argument on<Name>() method is a command that CommandTargetManager puts in a menu.
 */
package org.freehep.util.commanddispatcher;

public class CommandProcessor {
}
