-- Stand-in for the accounting system's database (artixcsAll): only the tables this program uses,
-- with the columns its SQL and its account entities read and write.
CREATE TABLE IF NOT EXISTS account (
    accountId VARCHAR(255) NOT NULL PRIMARY KEY,
    number    VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS cardAccounting (
    idcard        VARCHAR(255) NOT NULL PRIMARY KEY,
    number        VARCHAR(255) NOT NULL UNIQUE,
    accountNumber VARCHAR(255),
    status        VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS asset (
    id             BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    dateFromCash   DATETIME,
    amount         BIGINT NOT NULL,
    `date`         DATETIME,
    lastStatus     VARCHAR(64),
    sessionId      VARCHAR(255),
    status         VARCHAR(64),
    accountNumber  VARCHAR(255),
    assetGroupId   VARCHAR(255),
    cardNumber     VARCHAR(255),
    terminalNumber VARCHAR(255),
    additionalInfo TEXT,
    update_time    DATETIME,
    lastSource     VARCHAR(255),
    lastReason     VARCHAR(255),
    KEY idx_asset_session_id (sessionId),
    KEY idx_asset_account_number (accountNumber)
);

CREATE TABLE IF NOT EXISTS assetGroup (
    internalId VARCHAR(255) NOT NULL PRIMARY KEY,
    groupId    VARCHAR(255),
    `begin`    DATETIME,
    `end`      DATETIME,
    weight     INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ereBalanceOnCard (
    accountNumber   VARCHAR(255) NOT NULL PRIMARY KEY,
    cardNumber      VARCHAR(255),
    balance         BIGINT,
    balanceInActive BIGINT,
    `date`          DATETIME,
    update_time     DATETIME
);

CREATE TABLE IF NOT EXISTS accountingLock (
    lockedBy VARCHAR(255) NOT NULL PRIMARY KEY,
    lockTime DATETIME NOT NULL
);
