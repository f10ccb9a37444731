-- The tables and columns of the app's database that the reminder's streak check reads.
CREATE TABLE users (id TEXT PRIMARY KEY, reminder_enabled INTEGER NOT NULL);
CREATE TABLE spaces (id TEXT PRIMARY KEY, user_id TEXT NOT NULL REFERENCES users (id));
CREATE TABLE space_words (id TEXT PRIMARY KEY, space_id TEXT NOT NULL REFERENCES spaces (id));
-- reviewed_at: seconds since the epoch.
CREATE TABLE review_logs (id TEXT PRIMARY KEY, space_word_id TEXT NOT NULL REFERENCES space_words (id), reviewed_at INTEGER NOT NULL);
