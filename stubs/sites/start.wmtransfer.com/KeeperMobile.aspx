<html><body>WebMoney Keeper Mobile</body></html>
