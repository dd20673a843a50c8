-- Schema of the Bingo database (SQL Server): the tables and columns that BingoDB's SQL uses.

CREATE TABLE Games (
	GameID int IDENTITY(1,1) PRIMARY KEY,
	CreatedOn datetime,
	CreatedBy uniqueidentifier,
	Started bit,
	StoppedOn datetime NULL
);

CREATE TABLE GuestPlayers (
	PlayerID uniqueidentifier PRIMARY KEY
);

CREATE TABLE GameDraws (
	GameID int PRIMARY KEY,
	Draws varchar(550),
	CurrentDraw int,
	CreatedOn datetime
);

CREATE TABLE GameCards (
	GameID int,
	PlayerID uniqueidentifier,
	CardNumbers varchar(200),
	PRIMARY KEY (GameID, PlayerID)
);

CREATE TABLE Winners (
	GameID int,
	PlayerID uniqueidentifier,
	PRIMARY KEY (GameID, PlayerID)
);
