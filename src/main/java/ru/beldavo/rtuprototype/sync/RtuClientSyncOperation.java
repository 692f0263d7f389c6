package ru.beldavo.rtuprototype.sync;

import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

/**
 * One step of a contacts sync. performSync builds all steps first, then runs them in order.
 */
public abstract class RtuClientSyncOperation {

	public abstract void perform() throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException;
}
