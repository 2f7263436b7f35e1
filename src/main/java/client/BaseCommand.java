package client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCommand {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public void doCommand() throws Exception {
        logger.info("Run command {}", getClass().getSimpleName());
    }
}
