-- Two sections: one of articles, one of audio items (type 3) with their media lists.
INSERT INTO sections (_id, type, label, url) VALUES (1, 1, 'Top Stories', NULL);
INSERT INTO sections (_id, type, label, url) VALUES (2, 3, 'Podcasts', NULL);

INSERT INTO content (section_id, type, title, description, uri, pub_date) VALUES
  (1, 1, 'City council approves <b>new park</b>', '<p>The park opens next spring.</p>', 'https://news.example/park', '2026-12-15 09:30:00'),
  (1, 1, 'Storm expected this weekend', 'Forecasters warn of heavy rain &amp; wind.', 'https://news.example/storm', '2026-12-16 07:05:00');

INSERT INTO content (section_id, type, title, uri, media_list, media_count, paid, author, pub_date) VALUES
  (2, 3, 'Morning Briefing', 'https://audio.example/briefing.mp3',
   '[{"media":"https://audio.example/briefing.mp3","caption":"Headlines","duration":"00:04:15"},{"media":"https://audio.example/briefing-2.mp3","caption":"Weather","duration":"00:02:10"}]',
   2, 0, 'News Desk', '2026-12-16 06:00:00'),
  (2, 3, 'The Long Read', 'https://audio.example/long-read.mp3',
   '[{"media":"https://audio.example/long-read.mp3","caption":"Part one","duration":"01:15:30"}]',
   1, 1, 'Features', '2026-12-14 18:00:00');
